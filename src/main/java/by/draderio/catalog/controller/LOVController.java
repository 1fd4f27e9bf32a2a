/*
 * Serves the LOV endpoints under /catalog/lov through LOVService. Whole lists are created from a
 * validated JSON body; they are also fetched by id, name or company or all at once, deleted, or
 * replaced. Single key entries are inserted, updated or removed. Full replacement goes through
 * LOVDocumentsDto, which ModelMapper converts to the entity and back, while the other endpoints
 * return LOVDocuments as they are. The service and the mapper come in through the constructor at
 * the end of the class.
 */
package by.draderio.catalog.controller;

import by.draderio.catalog.dto.LOVDocumentsDto;
import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.model.LOVDocuments;
import by.draderio.catalog.model.dto.CreateLOVRequest;
import by.draderio.catalog.service.impl.LOVService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.List;

import javax.validation.Valid;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name= "BearerAuth")
@RestController
@RequestMapping("/catalog/lov")
public class LOVController {

    private static final Logger log = LoggerFactory.getLogger(LOVController.class);
    private final LOVService lovService;
    private final ModelMapper modelMapper;


    @PostMapping("/lovs/new")
    public LOVDocuments createLOV(@Valid @RequestBody CreateLOVRequest req) throws IOException {
        return lovService.createLOV(req.getName(), req.getLovs(), req.getCompany(), req.getParent());
    }

    @DeleteMapping("/lovs/removable/{id}")
    public void deleteLOV(@PathVariable String id) throws ICSException {

        lovService.deleteLov(id);
    }

    @GetMapping("/lovs/{id}")
    public LOVDocuments getLOVById(@PathVariable String id) {
        return lovService.findLOVById(id);
    }

    @GetMapping("/lovs/name/{name}")
    public LOVDocuments getLOVByName(@PathVariable String name, String company) throws ICSException {
        return  lovService.findLOV(name, company);
    }

    @GetMapping("/lovs/list/name/{name}")
    public List<LOVDocuments> getLOVsByName(@PathVariable String name, String company) throws ICSException {
        return  lovService.findLOVs(name, company);
    }

    @GetMapping("/lovs/allByCompany")
    public List<LOVDocuments> getAllLOVbyCompany(@RequestParam String company) {
        return  lovService.findAllLOVbyCompany(company);
    }


    /**
     * Returns every list the service holds. The trailing slash is part of the path.
     */
    @GetMapping("/lovs/")
    public List<LOVDocuments> getAllLOVs() {
        return  lovService.findAll();
    }


    @PostMapping("/lov/updated/{name}")
    public LOVDocuments updateValue(@RequestParam String id, @RequestParam String key, @PathVariable String name, @RequestParam int type) throws ICSException {
        return lovService.updateValue(id,key,name,type);
    }

    /**
     * The list is picked by the id in the path. The DTO is mapped to an entity, updated, and
     * mapped back to a DTO.
     */
    @PostMapping("/lov/update/{id}")
    public LOVDocumentsDto update(@PathVariable String id, @RequestBody LOVDocumentsDto dto) throws ICSException {
        return toDto(lovService.update(id, toEntity(dto)));
    }

    @PostMapping("/lov/inserted/{name}")
    public LOVDocuments insertValue(@RequestParam String id, @RequestParam String key, @PathVariable String name, @RequestParam int type) throws ICSException {
        // Takes the same inputs as updateValue, in the same order, but calls insertValue.
        return lovService.insertValue(id,key,name,type);
    }

    @DeleteMapping("/lov/removable/{key}")
    public LOVDocuments deleteValue(@RequestParam String id, @PathVariable String key) throws ICSException {
        // The key to remove is in the path, while the list id is a request parameter.
        return  lovService.deleteValue(id,key);
    }

    private LOVDocumentsDto toDto(LOVDocuments entity) {
        // ModelMapper builds a new LOVDocumentsDto and fills it from the entity's properties,
        // matched by name.
        return modelMapper.map(entity, LOVDocumentsDto.class);
    }

    private LOVDocuments toEntity(LOVDocumentsDto dto) {
        // Builds a new LOVDocuments from the DTO's properties in the same way, and this is the
        // object handed to the service's update.
        return modelMapper.map(dto, LOVDocuments.class);
    }

    /**
     * As the only constructor, it is the one Spring uses to inject both collaborators, even though
     * it comes after the methods.
     */
    public LOVController(final LOVService lovService, final ModelMapper modelMapper) {
        this.lovService = lovService;
        this.modelMapper = modelMapper;
    }
}
